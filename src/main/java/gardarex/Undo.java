package gardarex;

/**
 * One step of the install that rollBack() can reverse
 */
interface Undo
{

    /**
     * Reverses one install step; it takes nothing and reports nothing back.
     */
    void execute();
}
