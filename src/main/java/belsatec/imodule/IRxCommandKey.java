package belsatec.imodule;

/** Names a command that one part of the program registers and another executes. */
public interface IRxCommandKey {
}
