package app.mpop3;

/**
 * Interface through which Hilt injects dependencies into MPopHostActivity.
 */
public interface MPopInjectable {
    void inject();
}
