package belsatec.imodule;

public interface IRxAppListener {
}
