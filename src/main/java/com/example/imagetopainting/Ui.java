/*
 * Formats and sends the plugin's chat text. col turns '&' codes into the section-sign form that
 * chat renders, and the color helpers wrap text in one color. tell adds PREFIX to a message, while
 * tellRaw sends it bare. help prints a heading and a fixed list of command syntax lines whose
 * placeholders come from choices.
 */
package com.example.imagetopainting;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class Ui {
    public static final String RAW_PREFIX = "&d&lImage To Painting&f&l>>> ";

    private Ui() {}

    public static final String PREFIX = col(RAW_PREFIX);

    /**
     * Replaces each '&' followed by a known code character with the section sign and lowercases
     * the code, so "&Lhi" becomes "§lhi"; a trailing '&' or one before any other character is left
     * as is.
     */
    public static String col(String input) {
        char[] chars = input.toCharArray();
        for (int index = 0; index < chars.length - 1; index++) {
            if (chars[index] == '&' && isColorCode(chars[index + 1])) {
                chars[index] = '\u00A7';
                chars[index + 1] = Character.toLowerCase(chars[index + 1]);
            }
        }
        return new String(chars);
    }

    private static boolean isColorCode(char value) {
        return "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx".indexOf(value) >= 0;
    }

    /**
     * Ends with &f so any text appended afterwards returns to white.
     */
    public static String white(String input) {
        return col("&f" + input + "&f");
    }

    public static String blue(String input) {
        return col("&b" + input + "&f");
    }

    public static String yellow(String input) {
        return col("&e" + input + "&f");
    }

    public static String pink(String input) {
        return col("&d" + input + "&f");
    }

    public static void tell(CommandSender sender, String message) {
        // The &f starts the message body in white after the prefix's pink bold styling.
        sender.sendMessage(PREFIX + col("&f" + message));
    }

    public static void tellRaw(CommandSender sender, String message) {
        sender.sendMessage(col(message));
    }

    /**
     * ok, warn and err send exactly what tell sends; only the method name differs at call sites.
     */
    public static void ok(CommandSender sender, String message) {
        tell(sender, message);
    }

    public static void warn(CommandSender sender, String message) {
        tell(sender, message);
    }

    public static void err(CommandSender sender, String message) {
        tell(sender, message);
    }

    public static void needPerm(Player player, String permission) {
        err(player, blue("Missing permission: ") + white(permission));
    }

    // Returns uncolored '&' codes; the caller passes the whole line through col().
    private static String choices(String options) {
        // split takes a regex, so the pipe is escaped; "fit|fill" becomes "&f<&bfit&f|&bfill&f>".
        String[] values = options.split("\\|");
        StringBuilder builder = new StringBuilder("&f<");
        for (int index = 0; index < values.length; index++) {
            if (index > 0) {
                builder.append("&f|");
            }
            builder.append("&b").append(values[index]);
        }
        builder.append("&f>");
        return builder.toString();
    }

    public static void help(Player player) {
        help(player, 1);
    }

    public static void help(Player player, int page) {
        // The heading is sent without PREFIX. The lines are already converted, so the second col
        // pass in tellRaw finds no '&' codes to change.
        tellRaw(player, col("&d&lImage To Painting&f&l>>>"));
        for (String line : helpLines(page)) {
            tellRaw(player, line);
        }
    }

    static List<String> helpLines(int page) {
        return List.of(
                col("&d/itp &frender " + choices("name") + " " + choices("URL|file") + " "
                        + choices("width") + " " + choices("height") + " " + choices("fit|fill")
                        + " &7[" + choices("quality") + "&7]"),
                col("&d/itp &flist"),
                col("&d/itp &finfo " + choices("name")),
                col("&d/itp &fgive " + choices("name") + " &7[&bfull&7]"),
                col("&d/itp &fgive " + choices("name") + " &frow " + choices("row")),
                col("&d/itp &fgive " + choices("name") + " &fcolumn " + choices("column")),
                col("&d/itp &fplace " + choices("name") + " &fwall"),
                col("&d/itp &fplace " + choices("name") + " &fair "
                        + choices("north|south|east|west") + " &7[" + choices("distance") + "&7]"),
                col("&d/itp &fframe " + choices("name") + " "
                        + choices("north|south|east|west") + " &7[" + choices("distance") + "&7]"),
                col("&d/itp &frebuild " + choices("name") + " &7["
                        + choices("width") + " " + choices("height") + " &7[" + choices("fit|fill")
                        + "&7]]"),
                col("&d/itp &fquality " + choices("name") + " " + choices("fast|balanced|high|photo")),
                col("&d/itp &frename " + choices("current-name") + " " + choices("new-name")),
                col("&d/itp &fdelete " + choices("name")),
                col("&d/itp &freload")
        );
    }

    /**
     * Unlike the other color helpers, this adds no trailing &f, so the gray carries into text
     * appended after it.
     */
    public static String gray(String input) {
        return col("&7" + input);
    }
}
