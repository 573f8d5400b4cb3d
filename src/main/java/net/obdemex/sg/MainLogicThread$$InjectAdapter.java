package net.obdemex.sg;

import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Member injector for MainLogicThread. It supplies only eventBus, looked up with the Bus class
 * name as key.
 */
public final class MainLogicThread$$InjectAdapter extends Binding<MainLogicThread> implements MembersInjector<MainLogicThread> {

    private Binding<Bus> eventBus;

    public MainLogicThread$$InjectAdapter() {
        super(null, "members/net.obdemex.sg.MainLogicThread", false, MainLogicThread.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
        // The key must be the fully qualified Bus name for the binding to be found.
        eventBus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", MainLogicThread.class);
    }

    /**
     * Used internally to gather the complete list of transitive dependencies.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(eventBus);
    }

    /**
     * Used internally to inject dependencies into the provided instance.
     */
    @Override public void injectMembers(MainLogicThread object) {
        // Assigns the field directly, so eventBus must stay non-private.
        object.eventBus = eventBus.get();
    }

}
