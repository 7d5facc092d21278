package privirel.ng.mediamorph.data;

import java.util.List;

import privirel.ng.hal.HalResource;

/**
 * Menu block holding a menu type string and its list of groups.
 */
@HalResource
public class ViewMenuBlock
	extends Block
{

	private String menuType;
	private List<Group> groups;

	public List<Group> getGroups() {

		return groups;
	}

	public String getMenuType() {

		return menuType;
	}
}
