// Stand-in for the android-file-chooser library's ChooserDialog: a list dialog of the start
// folder's files that pass the filter; picking one hands its path to the chosen listener.
package com.obsez.android.lib.filechooser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class ChooserDialog {

    public interface Result {
        void onChoosePath(String path, File pathFile);
    }

    private Context context;
    private File startFile;
    private FileFilter filter;
    private int titleRes = -1;
    private int cancelRes = -1;
    private Result result;
    private AlertDialog dialog;

    public ChooserDialog with(Context context) {
        this.context = context;
        return this;
    }

    public ChooserDialog withStartFile(String startFile) {
        this.startFile = new File(startFile);
        return this;
    }

    public ChooserDialog withFilterRegex(final boolean dirOnly, final boolean allowHidden, String regex) {
        final Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        filter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                return passes(file, dirOnly, allowHidden) && (file.isDirectory() || pattern.matcher(file.getName()).matches());
            }
        };
        return this;
    }

    public ChooserDialog withFilter(final boolean dirOnly, final boolean allowHidden, String... extensions) {
        final List<String> allowed = new ArrayList<>();
        for (String extension : extensions) {
            allowed.add(extension.toLowerCase(Locale.ROOT));
        }
        filter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                String name = file.getName();
                String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
                return passes(file, dirOnly, allowHidden) && (file.isDirectory() || allowed.contains(extension));
            }
        };
        return this;
    }

    private static boolean passes(File file, boolean dirOnly, boolean allowHidden) {
        return (allowHidden || !file.isHidden()) && (!dirOnly || file.isDirectory());
    }

    /**
     * okRes is ignored and no OK button is made, so unlike the library there is no way to choose
     * the folder being shown.
     */
    public ChooserDialog withResources(int titleRes, int okRes, int cancelRes) {
        this.titleRes = titleRes;
        this.cancelRes = cancelRes;
        return this;
    }

    public ChooserDialog withChosenListener(Result result) {
        this.result = result;
        return this;
    }

    public ChooserDialog build() {
        File[] listed = startFile == null ? null : startFile.listFiles(filter);
        final File[] files = listed == null ? new File[0] : listed;
        Arrays.sort(files);
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            names[i] = files[i].getName();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (result != null) {
                            result.onChoosePath(files[which].getAbsolutePath(), files[which]);
                        }
                    }
                })
                .setNegativeButton(cancelRes != -1 ? cancelRes : android.R.string.cancel, null);
        if (titleRes != -1) {
            builder.setTitle(titleRes);
        } else if (startFile != null) {
            builder.setTitle(startFile.getAbsolutePath());
        }
        dialog = builder.create();
        return this;
    }

    public ChooserDialog show() {
        if (dialog == null) {
            build();
        }
        dialog.show();
        return this;
    }
}
