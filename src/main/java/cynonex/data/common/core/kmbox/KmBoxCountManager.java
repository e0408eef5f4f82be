package cynonex.data.common.core.kmbox;

/**
 * The number of boxes in the last box list shown to the user (the bound box included).
 */
public final class KmBoxCountManager
{
    private static final KmBoxCountManager sInstance = new KmBoxCountManager();

    private volatile int mCount;

    private KmBoxCountManager()
    {
    }

    public static KmBoxCountManager getInstance()
    {
        return sInstance;
    }

    public void setCount(int count)
    {
        mCount = count;
    }
}
