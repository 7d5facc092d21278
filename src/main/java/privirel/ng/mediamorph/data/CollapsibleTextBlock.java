/*
 * Block with a title and a description, plus a flag read through showPurchaseButtons that says
 * whether purchase buttons go with the text.
 */
package privirel.ng.mediamorph.data;

public class CollapsibleTextBlock extends Block {
    private String description;
    private boolean showPurchaseButtons;
    private String title;

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    public boolean showPurchaseButtons() {
        return showPurchaseButtons;
    }
}
