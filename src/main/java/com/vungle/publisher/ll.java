/*
 * Creates a new lj.a_2 on every get or a call, runs the stored MembersInjector on it, and returns
 * the filled instance. The static a method wraps an injector in a new ll.
 */
package com.vungle.publisher;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class ll implements Factory {
  private static final boolean $assertionsOff;
  private final MembersInjector<lj.a_2> b;

  static {
    $assertionsOff = true;
  }

  @Override
  public Object get() {
    return a();
  }

  public ll(MembersInjector<lj.a_2> membersInjector) {
    // The static block fixes $assertionsOff to true, so this condition is always false and a null
    // injector is stored without an error.
    if (!$assertionsOff && membersInjector == null) {
      throw new AssertionError();
    }
    this.b = membersInjector;
  }

  public lj.a_2 a() {
    lj.a_2 instance = new lj.a_2(); b.injectMembers(instance); return instance;
  }

  public static Factory<lj.a_2> a(MembersInjector<lj.a_2> membersInjector) {
    return new ll(membersInjector);
  }

}
