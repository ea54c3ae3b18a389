package app.holder;

/**
 * Holds a shared instance of itself.
 */
public final class SingletonHolder {

    /**
     * Never assigned in this class, so it stays null until something outside sets it.
     */
    public static SingletonHolder instance;
}
