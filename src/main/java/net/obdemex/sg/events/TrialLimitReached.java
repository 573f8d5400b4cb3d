package net.obdemex.sg.events;

/** Posted on the event bus when a trial tour has played as many POIs as a trial allows. */
public class TrialLimitReached {
}
