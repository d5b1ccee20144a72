package sellemex.types;

/** An element of the tree of surgery segments: a bone segment or something attached to one. */
public interface ISegmentTreeElem {
}
