/*
 * Async resource for a list of blocks. callApi fetches the list from the href through the api
 * object, while createForBlocks builds an instance whose embedded data is already the given list.
 */
package privirel.ng.mediamorph.data;

import io.reactivex.rxjava3.core.Single;

import java.util.List;

import privirel.ng.hal.AsyncResource;

public class BlockListAsyncResource extends AsyncResource<List<Block>> {
    public static BlockListAsyncResource createForBlocks(List<Block> blocks) {
        BlockListAsyncResource blockListAsyncResource = new BlockListAsyncResource();
        blockListAsyncResource.embedded = blocks;
        return blockListAsyncResource;
    }

    @Override
    protected Single<List<Block>> callApi(String href) {
        return api.getBlockList(href);
    }
}
