// Stand-in for android.arch.lifecycle ViewModelStoreOwner 1.1.1.
package android.arch.lifecycle;

public interface ViewModelStoreOwner {
    ViewModelStore getViewModelStore();
}
