/*
 * One group of navigation links: a main link, its list of links, and a flag marking the sort menu
 * group, which is false unless set.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;
import java.util.List;

public class Group implements Serializable {
    private List<GroupLink> links;
    private GroupLink main;

    private boolean sortMenuGroup = false;

    public List<GroupLink> getLinks() {
        return links;
    }

    public GroupLink getMain() {
        return main;
    }

    public boolean isSortMenuGroup() {
        return sortMenuGroup;
    }
}
