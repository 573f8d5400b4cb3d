/*
 * Dagger members-injection binding for MainActivity. attach asks the linker for the Bus binding,
 * getDependencies reports it, and injectMembers copies its value into the activity's eventBus
 * field. attach must run before injectMembers, or eventBus is still null there.
 */
package net.obdemex.sg.ui;

import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code members/net.obdemex.sg.ui.MainActivity}
 *
 */
public final class MainActivity$$InjectAdapter
    extends Binding<MainActivity>
    implements MembersInjector<MainActivity> {
  private Binding<Bus> eventBus;

  public MainActivity$$InjectAdapter() {
    super(null, "members/net.obdemex.sg.ui.MainActivity", false, MainActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    eventBus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", MainActivity.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(eventBus);
  }

  @Override
  public void injectMembers(MainActivity object) {
    object.eventBus = eventBus.get();
  }
}
