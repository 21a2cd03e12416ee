package com.prinorix.entity;

/***
 * A simple wrapper of objects, similar to the {@link com.prinorix.network.DataContainer}, but simpler.
 */
@SuppressWarnings({"SameParameterValue", "FieldCanBeLocal"})
class ObjectContainer<T> {

    // Kept as passed in, not copied, so getObjects hands out this same array.
    private final T[] objects;

    public ObjectContainer(T[] objects) {
        this.objects = objects;
    }

    /***
     * @return The inner array of instances.
     */
    public T[] getObjects() {
        return objects;
    }

    /***
     * A convenience method to get the first object instance of the inner array of instances.
     *
     * @return The first instance or null if the array is empty.
     */
    public T getFirst() {
        // A null first element is returned as is, and a null array throws NullPointerException.
        return objects.length > 0 ? objects[0] : null;
    }
}
