/*
 * Holds the single shared ComponentFactory, created when this holder class is first initialised.
 */
package di.providers;

abstract class ComponentHolder {
    static final ComponentFactory instance = new ComponentFactory();
}
