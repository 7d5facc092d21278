/*
 * Wraps a link href. getHref strips URI template sections, while equality and hashing compare the
 * raw href.
 */
package privirel.ng.hal;

import java.io.Serializable;
import java.util.Objects;
import java.util.regex.Pattern;

public class Link implements Serializable {
    /**
     * The match is greedy, from the first { to the last }, so "/a{?x}/b{y}" becomes "/a".
     */
    public static final Pattern TEMPLATE_PATTERN = Pattern.compile("\\{.*\\}");
    private String href;

    public Link() {
    }

    public Link(String href) {
        this.href = href;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Link link = (Link) o;
        return Objects.equals(href, link.href);
    }

    public String getHref() {
        return (href != null)
                ? TEMPLATE_PATTERN.matcher(href).replaceAll("")
                : null;
    }

    /**
     * Returns the href unchanged, template sections included.
     */
    public String getHrefWithTemplates() {
        return href;
    }

    @Override
    public int hashCode() {
        return Objects.hash(href);
    }

    public void setHref(String href) {
        this.href = href;
    }
}
