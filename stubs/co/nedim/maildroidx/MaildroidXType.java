// Stand-in for the mail library's message type (the library is not served by any registry); see README.
package co.nedim.maildroidx;

public enum MaildroidXType {
    HTML, PLAIN
}
