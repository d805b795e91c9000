package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

/**
 * Listener statistics of a Shoutcast stream, as its /7.html page gives them. empty() is the shared
 * "no statistics" value.
 */
class ListenerStats {
    private static final ListenerStats EMPTY = new ListenerStats();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String serverTitle = "";

    static ListenerStats empty() {
        return EMPTY;
    }

    public String getServerTitle() {
        return serverTitle;
    }

    /**
     * Reads a 7.html body, "current,status,peak,max,unique,bitrate,song title" inside tags (the title
     * may hold commas). Returns null when the body has fewer fields or a number is malformed.
     */
    static ListenerStats parse(String body) {
        if (body == null) {
            return null;
        }
        String text = body.replaceAll("<[^>]*>", "").trim();
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ListenerStats stats = new ListenerStats();
        try {
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.status = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        stats.serverTitle = fields[6].trim().replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
        return stats;
    }
}
