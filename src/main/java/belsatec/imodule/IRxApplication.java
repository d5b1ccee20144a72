package belsatec.imodule;

public interface IRxApplication {
}
