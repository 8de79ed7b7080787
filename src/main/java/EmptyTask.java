// Empty task slot
public final class EmptyTask extends Task
{
    public EmptyTask()
    {
        super(3, 1);
    }

    public final void start()
    {
    }

    public final void stop()
    {
    }

    /**
     * Always returns null, where PathTask returns host.find(1) to hand off.
     */
    public final Task step()
    {
        return null;
    }
}
