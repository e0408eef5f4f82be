package com.evtalix.downloadmanager.util;

import android.net.Uri;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Which links the download manager takes, and which of them name a file or a torrent. */
public class ValidationUtil {
    private static final List<String> FILE_TYPES = Arrays.asList("torrent", "apk", "zip", "rar", "7z", "iso", "exe",
            "mp4", "mkv", "avi", "mov", "flv", "wmv", "mpg", "ts", "mp3", "flac", "wav", "ape", "m4a");

    /** An http, https or ftp link with a host, or a magnet link. */
    public static boolean isValidUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url.trim());
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (scheme.equals("magnet")) {
            return uri.getSchemeSpecificPart().startsWith("?xt=");
        }
        return (scheme.equals("http") || scheme.equals("https") || scheme.equals("ftp"))
                && uri.getHost() != null && !uri.getHost().isEmpty();
    }

    /** A valid link to a file to download (not a web page): a magnet link, or a path ending in a file type. */
    public static boolean isDownloadLink(String url) {
        return isValidUrl(url) && (isMagnet(url) || FILE_TYPES.contains(extension(url)));
    }

    /** A torrent or a magnet link: it holds several files, listed by a parse task to choose from. */
    public static boolean needsParsing(String url) {
        return isValidUrl(url) && (isMagnet(url) || extension(url).equals("torrent"));
    }

    private static boolean isMagnet(String url) {
        return url.trim().toLowerCase(Locale.ROOT).startsWith("magnet:");
    }

    private static String extension(String url) {
        String name = Uri.parse(url.trim()).getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
