/*
 * Describes RootModule to Dagger at run time without reflection: the classes that may be injected,
 * and one provides binding for the Bus that hands each request to RootModule.provideBus.
 */
package net.obdemex.sg.injections;

import com.squareup.otto.Bus;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import javax.inject.Provider;

/**
 * Module adapter for RootModule, in the form of the checked-in $$InjectAdapter classes: the
 * classes it may inject, keyed "members/" + class name, and its one provider, the Bus.
 */
public final class RootModule$$ModuleAdapter extends ModuleAdapter<RootModule> {

    /**
     * These keys must match the injects list on RootModule's annotation.
     */
    private static final String[] INJECTS = { "members/net.obdemex.sg.MainLogicThread",
            "members/net.obdemex.sg.ui.client.ClientMainActivity" };
    private static final Class<?>[] STATIC_INJECTIONS = {};
    private static final Class<?>[] INCLUDES = {};

    public RootModule$$ModuleAdapter() {
        super(RootModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, false);
    }

    @Override public RootModule newModule() {
        return new RootModule();
    }

    @Override public void getBindings(BindingsGroup bindings, RootModule module) {
        // The binding key is the Bus class name, the same key that an injected Bus field asks for.
        bindings.contributeProvidesBinding("com.squareup.otto.Bus", new ProvideBusProvidesAdapter(module));
    }

    public static final class ProvideBusProvidesAdapter extends ProvidesBinding<Bus> implements Provider<Bus> {

        private final RootModule module;

        public ProvideBusProvidesAdapter(RootModule module) {
            // Because the binding is marked singleton, the graph keeps the first Bus it gets and
            // gives that same one to every injection point.
            super("com.squareup.otto.Bus", IS_SINGLETON, "net.obdemex.sg.injections.RootModule", "provideBus");
            this.module = module;
            setLibrary(false);
        }

        @Override public Bus get() {
            return module.provideBus();
        }
    }
}
