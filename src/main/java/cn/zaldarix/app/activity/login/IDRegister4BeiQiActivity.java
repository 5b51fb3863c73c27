package cn.zaldarix.app.activity.login;

/** The custom edition's real-name authentication screen: the same steps as IDRegisterActivity. */
public class IDRegister4BeiQiActivity extends IDRegisterActivity {
}
