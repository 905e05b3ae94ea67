package city;

// Фон: цвет и три числа.
public class E {
    public int[] m_ai;

    public E(int iColor, int a, int b, int c) {
        m_ai = new int[] {iColor, a, b, c};
    }
}
