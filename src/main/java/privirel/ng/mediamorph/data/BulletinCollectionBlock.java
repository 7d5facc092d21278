/*
 * Block for a bulletin collection that carries a collection id, a title and a reference to a
 * BulletinListAsyncResource that holds the bulletins as its content.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;

import privirel.ng.hal.HalResource;

@HalResource
public class BulletinCollectionBlock extends Block implements Serializable {
    private String collectionId;
    private BulletinListAsyncResource content;
    private String title;

    public String getCollectionId() {
        return collectionId;
    }

    // Lazily loaded resource; must be loaded to get the data.
    public BulletinListAsyncResource getContent() {
        return content;
    }

    public String getTitle() {
        return title;
    }
}
