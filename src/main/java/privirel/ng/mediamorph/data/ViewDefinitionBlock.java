package privirel.ng.mediamorph.data;

/**
 * Pairs a display title with the Block it labels.
 */
public interface ViewDefinitionBlock {

	String getTitle();
	Block getBlock();
}
