/*
 * Declares three callbacks: two take a boolean visibility flag and one takes no arguments.
 */
package com.prinetec.m3u8capturer;

public interface  onBackPressedFragmentListener
{
    public void setVisibilityBookMark(boolean isVisible);

    public void setVisibilitySearch(boolean isVisible);

    public void minvalidateOptionsMenu();

}
