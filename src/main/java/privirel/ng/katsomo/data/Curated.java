package privirel.ng.katsomo.data;

import java.util.List;

/**
 * One row of a curated page. The component tells how the row is shown: "default" rows list
 * items, "category-links" rows list targets.
 */
public class Curated {
	private String component;

	private String title;

	private List<Item> items;

	/**
	 * Which of items, target and targets is filled depends on the component. Fields the data lacks
	 * stay null.
	 */
	private Target target;

	private List<Target> targets;

	public String getComponent() {
		return component;
	}

	public String getTitle() {
		return title;
	}

	public List<Item> getItems() {
		return items;
	}

	public Target getTarget() {
		return target;
	}

	public List<Target> getTargets() {
		return targets;
	}
}
