/*
 * Shares one default Gson across the app; Gson is thread-safe, so every caller can use this single
 * instance.
 */
package hk.solvalio.pass.walletapp.utils;

import com.google.gson.Gson;

public class MyGson {

    private static final Gson INSTANCE = new Gson();

    public static Gson getInstance() {
        return INSTANCE;
    }

}
