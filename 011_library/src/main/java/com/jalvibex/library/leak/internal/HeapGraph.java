/*
 * Declares a view of a parsed heap built on shark types. It gives counts per kind of entry, root
 * and object listings, and lookups of objects and classes by id or by class name.
 */
package com.jalvibex.library.leak.internal;

import java.util.List;

import kotlin.sequences.Sequence;
import shark.GraphContext;
import shark.HeapObject;

public interface HeapGraph {

    int getObjectCount();

    GraphContext getContext();

    int getClassCount();

    int getInstanceCount();

    int getStaticFieldCount();

    int getLocalCount();

    List getRoots();

    Sequence getObjects();

    Sequence getClasses();

    HeapObject findObject(long id);

    HeapObject findClass(long id);

    HeapObject.HeapClass findClassByName(String name);

    boolean containsObject(long id);

}
