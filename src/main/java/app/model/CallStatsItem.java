/*
 * Holds a title and four call counts: incoming, missed, outgoing and rejected. The counts start at
 * 0 and the title at null until set. Setters store values exactly as given, so negative counts are
 * kept.
 */
package app.model;

public class CallStatsItem {
    String title;
    int incoming;
    int missed;
    int outgoing ;
    int rejected;

    public String getTitle() {
        return title;
    }

    public int getIncoming() {
        return incoming;
    }

    public int getMissed() {
        return missed;
    }

    public int getOutgoing() {
        return outgoing;
    }

    public int getRejected() {
        return rejected;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIncoming(int incoming) {
        this.incoming = incoming;
    }

    public void setMissed(int missed) {
        this.missed = missed;
    }

    public void setOutgoing(int outgoing) {
        this.outgoing = outgoing;
    }

    public void setRejected(int rejected) {
        this.rejected = rejected;
    }
}
