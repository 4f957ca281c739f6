package app.chat.util;

/**
 * Where a search term sits in a message text, for the highlighted excerpt of a search hit
 * (EmoticonSpans.findEmoticonRange / highlightRange): the excerpt runs from type to index; read
 * marks a cut start and pinned a cut end (each shown as "..."); enabled says the term matched in
 * lower case (else in upper case).
 */
public class ChatNotifyInfo {
    public int type;
    public int index;
    public boolean read;
    public boolean pinned;
    public int position;
    public boolean enabled;
    public String content;
    public String query;

    public ChatNotifyInfo(int start, int end, boolean startCut, boolean endCut, int position) {
        this.type = start;
        this.index = end;
        this.read = startCut;
        this.pinned = endCut;
        this.position = position;
    }

    public ChatNotifyInfo(String content, String query, boolean enabled) {
        this.content = content;
        this.query = query;
        this.enabled = enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
