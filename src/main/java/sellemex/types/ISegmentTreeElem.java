package sellemex.types;

public interface ISegmentTreeElem {
}
