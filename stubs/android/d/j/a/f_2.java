/*
 * Stand-in for androidx.sqlite's SupportSQLiteStatement, the compiled statement that
 * src/main/java/d/j/a/g/e_2.java implements.
 */
package d.j.a;

public interface f_2 {
    long executeInsert();

    int executeUpdateDelete();
}
