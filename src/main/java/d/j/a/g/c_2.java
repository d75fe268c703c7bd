package d.j.a.g;

public final class c_2 implements d.j.a.c_2.c_3 {
    @Override
    public d.j.a.c_2 a(d.j.a.c_2.b configuration) {
        // Each call builds a fresh b from three fields of the given configuration.
        return new b(configuration.a, configuration.a_5, configuration.a_6);
    }
}
