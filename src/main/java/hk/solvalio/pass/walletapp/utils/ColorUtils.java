package hk.solvalio.pass.walletapp.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ColorUtils {

    private static final Pattern RGB = Pattern.compile("\\s*rgb\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\)\\s*");

    /**
     * Turns a pass colour such as "rgb(255, 0, 16)" into "#FF0010". Any other text is returned
     * as it is.
     */
    public static String rgb2Hex(String rgb) {
        Matcher matcher = RGB.matcher(rgb);
        if (!matcher.matches()) {
            return rgb;
        }
        return String.format("#%02X%02X%02X", Integer.parseInt(matcher.group(1)),
                Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)));
    }

}
