package cool.devtools.p2p.homep2p.util;

import com.google.gson.Gson;

/**
 * 全局共享的 {@link Gson} 单例。
 *
 * <p>无状态、线程安全。
 */
public final class GsonUtil {

    /** 全局共享的 Gson 实例 */
    public static final Gson INSTANCE = new Gson();

    /**
     * Not instantiable; use INSTANCE.
     */
    private GsonUtil() {}
}
