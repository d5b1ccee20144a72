package belsatec.imodule;

/** A command registered under an IRxCommandKey. */
public interface IRxCommand {

	void execute();
}
