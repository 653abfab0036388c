package hk.solvalio.pass.walletapp.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BigDecimalUtils {

    /**
     * Rounds half up to the given number of decimals, e.g. 22.285 to 22.29 at 2.
     */
    public static double round(double value, int places) {
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

}
