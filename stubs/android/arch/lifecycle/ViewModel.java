// Stand-in for android.arch.lifecycle ViewModel 1.1.1 (no served version holds it): what the
// support 28 jars call.
package android.arch.lifecycle;

public abstract class ViewModel {

    protected void onCleared() {
    }
}
