/*
 * Base type for stored entries, giving each a name and whether it is a file.
 */
package storage.document;

public abstract class CloudItem
{
    public abstract String getName();

    public abstract boolean isFile();
}
