package com.welvofen.privirel.ng.ui.mediamorph;

import com.welvofen.privirel.ng.analytics.Container;

import privirel.ng.mediamorph.data.GroupLink;

/**
 * An interface to implement in Fragment and/or Activity classes to detect when
 * a {@link GroupLink} is selected. These links can be implemented several views and
 * activities so some cohesiveness will be forced if they're defined here.
 */
public interface GroupLinkListener {

    /**
     * Signal that an external link has been chosen
     * @param link The external link to open. The type of the target depends on the value supplied by
     *             {@link GroupLink#getLinkType()}. VIEW_LINK implies a view id is supplied in the href
     *             value, and a HYPERLINK a valid Uri to route
     * @param container A container on which this link resides
     */
    void linkSelected(GroupLink link, Container container);

    /**
     * Signal if a link should go to a new View, or some Activity/Theme-aware fragment. The target
     * of the link depends on the value supplied by {@link  GroupLink#getLinkType()}.
     *
     * @param link the link to examine
     * @return true if open this one as a new page fragment (block) within the same parent, false to open
     * as an activity
     */
    boolean isLinkToNewView(GroupLink link);
}
