package belsatec.imodule;

public interface IRxModule {
}
