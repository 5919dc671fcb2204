/*
 * Defines 32 input actions, each with a distinct bit index from 0 to 31 and a display title. The
 * mask turns an action into a single-bit Int, so several actions can be OR-ed into one 32-bit
 * state word.
 */
package com.valnotix.touchbridge

/** Bit positions for key-actions. */
enum class Action(val bit: Int, val title: String) {
    MOUSE1(0, "Огонь"), MOUSE2(1, "Прицел"),
    W(2, "Вперёд"), A(3, "Влево"), S(4, "Назад"), D(5, "Вправо"),
    SPACE(6, "Прыжок"), LCTRL(7, "Присед"), LSHIFT(8, "Шаг"),
    R(9, "Перезарядка"), E(10, "Использовать"), G(11, "Выбросить"), Q(12, "Пред. оружие"),
    NUM1(13, "Слот 1"), NUM2(14, "Слот 2"), NUM3(15, "Нож"), NUM4(16, "Граната"), NUM5(17, "Бомба"),
    TAB(18, "Таблица"), B(19, "Закупка"), M(20, "Меню команды"), ESC(21, "Esc"),
    F(22, "Осмотр оружия"),
    GRENADE_HE(23, "Осколочная"), GRENADE_FLASH(24, "Световая"),
    GRENADE_SMOKE(25, "Дымовая"), GRENADE_FIRE(26, "Зажигательная"),
    T(27, "T"), Y(28, "Чат"),
    MOUSE3(29, "Средняя кнопка"), WHEEL_UP(30, "Колесо вверх"), WHEEL_DOWN(31, "Колесо вниз");

    /**
     * WHEEL_DOWN at bit 31 yields Int.MIN_VALUE, a negative mask.
     */
    val mask: Int get() = 1 shl bit
    /**
     * Matches the constant name case-sensitively, not the title, and returns null when nothing
     * matches.
     */
    companion object { fun byName(n: String): Action? = entries.firstOrNull { it.name == n } }
}
