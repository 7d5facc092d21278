/*
 * Mutable, serializable pair of a language code and a text. Each instance is one localized entry
 * of an event description.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;

public class EventDescription implements Serializable {
    private String languageCode;
    private String string;

    public String getLanguageCode() {
        return languageCode;
    }

    public String getString() {
        return string;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public void setString(String string) {
        this.string = string;
    }
}
