package gardarex;

import java.io.File;

/**
 * Moves a file that the install replaced back from the archive folder
 */
class Move implements Undo
{

    private final File from;
    private final File to;

    public Move(File from, File to)
    {
        this.from = from;
        this.to = to;
    }

    @Override
    public void execute()
    {
        // Puts the archived copy back where the install had replaced it.
        from.renameTo(to);
    }
}
