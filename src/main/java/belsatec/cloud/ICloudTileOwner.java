package belsatec.cloud;

/** Shows a summary of the cloud cases (a tile) and redraws it when the case list changes. */
public interface ICloudTileOwner {

	void refreshCloudTile();
}
