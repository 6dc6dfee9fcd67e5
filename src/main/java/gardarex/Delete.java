package gardarex;

import java.io.File;

/**
 * Removes a file or folder that the install created
 */
class Delete implements Undo
{

    private final File file;

    public Delete(File file)
    {
        this.file = file;
    }

    @Override
    public void execute()
    {
        // File.delete removes a folder only once it is empty.
        file.delete();
    }
}
