package city;

// Вид стиля, который Main только объявляет (unusedStyle).
public class W1 {
}
