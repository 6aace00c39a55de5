// Stand-in for the interface that the data-binding compiler generates into each app (no such
// compiler runs in this Maven build). The app declares no binding adapters, so it has no members.
package android.databinding;

public interface DataBindingComponent {
}
