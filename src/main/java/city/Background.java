package city;

// Фон: цвет и три числа.
public class Background {
    public int[] m_ai;

    public Background(int iColor, int a, int b, int c) {
        m_ai = new int[] {iColor, a, b, c};
    }
}
