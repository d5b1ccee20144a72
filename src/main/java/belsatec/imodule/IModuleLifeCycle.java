package belsatec.imodule;

public interface IModuleLifeCycle {
}
