/*
 * A view model that holds an object list and exposes a shared factory for creating it.
 */
package unnamed;

public class ListViewModel extends ViewModelBase {

    public static final ViewModelFactory FACTORY = new ViewModelFactory(1);

    public final ObjectList entries = new ObjectList();

    /**
     * Clearing succeeds only for an empty list, and size is then written back as zero. A non-empty
     * list has its first value dereferenced, after which Checks.fail is called.
     */
    @Override
    public final void onCleared() {
        ObjectList objectList = this.entries;
        int size = objectList.size;
        Object[] values = objectList.values;
        if (size <= 0) {
            for (int i = 0; i < size; i++) {
                values[i] = null;
            }
            objectList.size = 0;
            return;
        }
        values[0].getClass();
        Checks.fail();
    }
}
