package callbacks;

/** Receives a value published by AgentController: a state, a text or an update offer. */
public interface ResultListener {
    Object onText(Object value);
}
