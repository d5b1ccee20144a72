package sellemex.cloud;

/** Follows a bone segment of a 3D volume (e.g. the surface model made of it); the segment keeps its listeners. */
public interface ISegmentChangeListener {
}
