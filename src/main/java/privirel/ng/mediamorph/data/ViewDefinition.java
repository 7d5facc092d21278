/*
 * A view as a HAL resource: its id, description, self link, theme, and a block list that loads
 * asynchronously. It has a no-argument constructor and setters for every field, so instances can
 * be filled in by deserialization or by hand. getBlocks exposes the concrete block list resource
 * only as AsyncResource<List<Block>>.
 */
package privirel.ng.mediamorph.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import privirel.ng.hal.AsyncResource;
import privirel.ng.hal.HalResource;
import privirel.ng.hal.Link;

@HalResource
public class ViewDefinition
	implements Serializable
{
	/**
	 * The explicit names match the field names, so the JSON keys stay "id" and "description" even
	 * if the fields are renamed.
	 */
	@SerializedName( value = "id" )
	private String id;
	@SerializedName( value = "description" )
	private String description;
	/**
	 * A HAL Link that refers back to this view.
	 */
	private Link self;
	private ThemeDefinition theme;
	private BlockListAsyncResource blocks;

	public ViewDefinition() {

	}

	public AsyncResource<List<Block>> getBlocks() {

		return blocks;
	}

	public String getDescription() {

		return description;
	}

	public String getId() {

		return id;
	}

	public Link getSelf() {

		return self;
	}

	public ThemeDefinition getTheme() {

		return theme;
	}

	public void setBlocks( BlockListAsyncResource blocks ) {

		this.blocks = blocks;
	}

	public void setDescription( String description ) {

		this.description = description;
	}

	public void setId( String id ) {

		this.id = id;
	}

	public void setSelf( Link self ) {

		this.self = self;
	}

	public void setTheme( ThemeDefinition theme ) {

		this.theme = theme;
	}
}
