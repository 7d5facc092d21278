/*
 * Mutable request body that pairs a language with a list of ConsentTemplateGrant entries. Each
 * field has a plain getter and setter, with no validation or copying.
 */
package privirel.ng.data.consents;

import java.util.List;

@SuppressWarnings("unused")
public class ConsentRequest {
    private String lang;
    private List<ConsentTemplateGrant> templateGrants;

    public String getLang() {
        return lang;
    }

    public List<ConsentTemplateGrant> getTemplateGrants() {
        return templateGrants;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setTemplateGrants(List<ConsentTemplateGrant> templateGrants) {
        this.templateGrants = templateGrants;
    }
}
