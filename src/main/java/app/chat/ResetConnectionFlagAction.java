package app.chat;

public final class ResetConnectionFlagAction implements xf.a_2 {
    @Override
    public final Object invoke() {
        // Clears the static busy flag that every ConnectionManager user shares.
        ConnectionManager.connectionBusy = false;

        return kf.r_2.a;
    }
}
