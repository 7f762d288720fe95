/*
 * Base for listeners that receive auth-expiry callbacks through Binder.
 */
package cn.sybedor.android.kss;

public abstract class AuthExpiredListener extends IAuthExpiredListener.Stub {
    @Override
    public abstract void onAuthExpired(String user);
}
